/* Drivers page: import drivers from the vault, their stored versions, view, delete and export */

function conn() {
    return document.getElementById('conn').value;
}

async function browse() {
    const sets = JSON.parse(await call('GET', '/getDriversetList/' + conn()));
    fillSelect(document.getElementById('driverset'), Object.fromEntries(Object.entries(sets).map(([dn, cn]) => [dn, cn + ' (' + dn + ')'])));
    const drivers = JSON.parse(await call('GET', '/getDriverTable/' + conn())).aaData.filter(d => d[0] !== '');
    const t = table(drivers.map(d => d.slice(0, 3)), ['DN', 'CN', 'Module']);
    drivers.forEach((d, i) => {
        t.rows[i + 1].insertCell().appendChild(el('button', 'Import')).onclick = async () => {
            await call('GET', '/DriverOPs/import/' + conn() + '/' + encodeURIComponent(d[0]));
            showStored();
            showMessages();
        };
    });
    document.getElementById('vaultDrivers').replaceChildren(t);
    showMessages();
}

/* Buttons for a stored driver (id) of the object objectid */
function driverButtons(cell, id, objectid) {
    [['View', async () => document.getElementById('view').innerHTML = await call('GET', '/getObject/HTML/' + id)],
     ['JSON', async () => document.getElementById('view').replaceChildren(el('pre', await call('GET', '/Driver/' + id)))],
     ['Versions', () => showVersions(objectid)],
     ['Export', async () => {
         const set = document.getElementById('driverset').value;
         if (!set) return alert('Show the driver sets of a connection first');
         await call('GET', '/DriverOPs/export/' + conn() + '/' + id + '/' + encodeURIComponent(set));
         showMessages();
     }],
     ['Delete', async () => {
         if (!confirm('Delete this stored driver version?')) return;
         await call('DELETE', '/Driver/' + id);
         showStored();
     }]].forEach(([label, fn]) => cell.appendChild(el('button', label)).onclick = fn);
}

async function showStored() {
    const rows = JSON.parse(await call('GET', '/getTable/3')).aaData.filter(r => r[0] !== '');
    const t = table(rows.map(r => [r[1], r[2], r[3], r[4]]), ['id', 'DN', 'changed', 'version']);
    rows.forEach((r, i) => driverButtons(t.rows[i + 1].insertCell(), r[1], r[0]));
    document.getElementById('stored').replaceChildren(t);
}

async function showVersions(objectid) {
    const rows = JSON.parse(await call('GET', '/getObjectDetailTable/' + objectid)).aaData.filter(r => r[0] !== '');
    const t = table(rows.map(r => [r[1], r[2], r[4], r[5]]), ['id', 'DN', 'changed', 'version']);
    rows.forEach((r, i) => driverButtons(t.rows[i + 1].insertCell(), r[1], objectid));
    document.getElementById('versions').replaceChildren(t);
}

ready.then(async () => {
    fillSelect(document.getElementById('conn'), JSON.parse(await call('GET', '/getList/11')));
    document.getElementById('browse').onclick = browse;
    showStored();
});
