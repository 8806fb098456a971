/* Driver documentation page: load a driver's documentation from the database or the vault, edit
   its four tables, save it back, generate the workbook, build the consolidated documentation */
const COLUMNS = {
    classes: ['Class', 'Dest-Class', 'SubClasses', 'Filter', 'Association', 'Placement', 'Dest-Placement', 'Notes'],
    attrs: ['Class', 'Attribute', 'Mapping', 'NDS', 'PubEvents', 'SubEvents', 'APP', 'Example', 'Note'],
    events: ['Class', 'Meta Event Matching', 'Meta Event Create', 'Meta Event Placement', 'Meta Event Description Create',
        'Meta Event Description Modify', 'Meta Event Description Rename Move Delete', 'Dest Event Matching', 'Dest Event Create',
        'Dest Event Placement', 'Dest Event Description Create', 'Dest Event Description Modify', 'Dest Event Description Rename Move Delete']
};

function fromVault() {
    return document.querySelector('input[name=source]:checked').value === 'ldap';
}

function rowOfInputs(tr, cols, values) {
    cols.forEach(c => {
        const i = tr.insertCell().appendChild(el('input'));
        i.dataset.key = c;
        i.value = values[c] === undefined ? '' : values[c];
    });
    tr.insertCell().appendChild(el('button', 'Remove')).onclick = () => tr.remove();
}

/* An editable table of rows; the button below it adds an empty row */
function editTable(name, rows) {
    const t = table([], COLUMNS[name]);
    rows.forEach(r => rowOfInputs(t.insertRow(), COLUMNS[name], r));
    const add = el('button', 'Add row');
    add.onclick = () => rowOfInputs(t.insertRow(), COLUMNS[name], {});
    document.getElementById(name).replaceChildren(t, add);
}

function readRows(name) {
    return [...document.querySelectorAll('#' + name + ' tr')].slice(1).map(tr => {
        const o = {};
        tr.querySelectorAll('input').forEach(i => o[i.dataset.key] = i.value);
        return o;
    });
}

function show(doc) {
    const t = table(Object.keys(doc.infos).map(k => [k, '']), ['info', 'value']);
    Object.keys(doc.infos).forEach((k, i) => {
        const input = t.rows[i + 1].cells[1].appendChild(el('input'));
        input.dataset.key = k;
        input.value = doc.infos[k];
    });
    document.getElementById('infos').replaceChildren(t);
    Object.keys(COLUMNS).forEach(name => editTable(name, doc[name] || []));
}

/* The route part that names the driver: a stored driver's id, or connection and DN */
function driverPath() {
    return fromVault() ? document.getElementById('conn').value + '/' + encodeURIComponent(document.getElementById('vaultDriver').value)
        : document.getElementById('stored').value;
}

async function load() {
    const answer = await call('GET', '/DriverDocu/load/' + driverPath());
    showMessages();
    if (answer.startsWith('{')) show(JSON.parse(answer));
}

async function save() {
    const doc = { infos: {} };
    document.querySelectorAll('#infos input').forEach(i => doc.infos[i.dataset.key] = i.value);
    Object.keys(COLUMNS).forEach(name => doc[name] = readRows(name));
    if (fromVault()) {
        doc.option = 'ldap';
        doc.selected = document.getElementById('vaultDriver').value;
        doc.connid = parseInt(document.getElementById('conn').value, 10);
    } else {
        doc.option = 'db';
        doc.selected = parseInt(document.getElementById('stored').value, 10);
    }
    await call('PUT', '/DriverDocu', doc);
    showMessages();
    showStored();
}

async function listDrivers() {
    const drivers = JSON.parse(await call('GET', '/getDriverTable/' + document.getElementById('conn').value)).aaData;
    fillSelect(document.getElementById('vaultDriver'),
        Object.fromEntries(drivers.filter(d => d[0] !== '').map(d => [d[0], d[1] + ' (' + d[0] + ')'])));
}

async function showStored() {
    const stored = JSON.parse(await call('GET', '/getList/3'));
    fillSelect(document.getElementById('stored'), stored);
    const t = table(Object.entries(stored).map(([id, name]) => ['', id, name]), ['select', 'id', 'driver']);
    Object.keys(stored).forEach((id, i) => {
        const box = t.rows[i + 1].cells[0].appendChild(el('input'));
        box.type = 'checkbox';
        box.value = id;
    });
    document.getElementById('bundleList').replaceChildren(t);
}

async function bundle() {
    const selected = [...document.querySelectorAll('#bundleList input:checked')].map(b => b.value).join(',');
    const url = await call('POST', '/DriverDocu', { selected: selected, server: document.getElementById('server').checked });
    const a = el('a', url);
    a.href = url;
    a.target = '_blank';
    document.getElementById('bundleLink').replaceChildren(a);
    showMessages();
}

ready.then(async () => {
    fillSelect(document.getElementById('conn'), JSON.parse(await call('GET', '/getList/11')));
    document.getElementById('listDrivers').onclick = listDrivers;
    document.getElementById('load').onclick = load;
    document.getElementById('save').onclick = save;
    document.getElementById('generate').onclick = async () => {
        await call('OPTIONS', '/DriverDocu/gen/' + driverPath());
        showMessages();
    };
    document.getElementById('bundle').onclick = bundle;
    showStored();
});
