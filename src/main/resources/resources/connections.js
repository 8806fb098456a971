/* Connections page: list, create, edit, delete and test connections, browse a vault's drivers */
const FIELDS = ['name', 'type', 'servername', 'serverport', 'usessl', 'username', 'password', 'sslpassw', 'extras', 'readonly'];

function form() {
    return document.getElementById('conn').elements;
}

async function showList() {
    const rows = JSON.parse(await call('GET', '/getTable/11')).aaData.filter(r => r[0].startsWith('{')).map(r => JSON.parse(r[0]));
    const t = table(rows, ['id', 'Connection Name', 'Connection Type', 'Servername / URL', 'Port', 'Version', 'Changetime']);
    rows.forEach((c, i) => {
        const cell = t.rows[i + 1].insertCell();
        [['Edit', () => edit(c)], ['Test', () => test(c.id)], ['Drivers', () => browse(c.id)],
         ['Delete', () => del(c.id)]].forEach(([label, fn]) => {
            const b = cell.appendChild(el('button', label));
            b.onclick = fn;
        });
    });
    document.getElementById('list').replaceChildren(t);
}

async function edit(c) {
    const data = JSON.parse(await call('GET', '/Connection/' + c.id));
    const f = form();
    FIELDS.forEach(k => f[k].type === 'checkbox' ? f[k].checked = data[k] : f[k].value = data[k]);
    f.objectid.value = c.objectid[0];
}

async function save() {
    const f = form();
    const data = {};
    FIELDS.forEach(k => data[k] = f[k].type === 'checkbox' ? f[k].checked : f[k].value);
    data.serverport = parseInt(data.serverport, 10) || 0;
    await call('PUT', '/Connection', { name: data.name, objectid: f.objectid.value, data: data });
    showList();
}

async function test(id) {
    await call('OPTIONS', '/Connection/' + id);
    showMessages();
}

async function del(id) {
    if (!confirm('Delete this connection?')) return;
    await call('DELETE', '/Connection/' + id);
    showList();
}

async function browse(id) {
    const box = document.getElementById('vault');
    box.textContent = 'Loading...';
    const sets = JSON.parse(await call('GET', '/getDriversetList/' + id));
    const drivers = JSON.parse(await call('GET', '/getDriverTable/' + id)).aaData;
    box.replaceChildren(el('h3', 'Driver sets'), table(Object.entries(sets), ['DN', 'CN']),
        el('h3', 'Drivers'), table(drivers.map(d => d.slice(0, 3)), ['DN', 'CN', 'Module']));
    showMessages();
}

ready.then(() => {
    document.getElementById('save').onclick = save;
    document.getElementById('new').onclick = () => { document.getElementById('conn').reset(); form().objectid.value = ''; };
    showList();
});
