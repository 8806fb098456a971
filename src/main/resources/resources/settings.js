/* Settings table of the settings page; KEYS (the licences) and SERVERID are kept by the program */
const HIDDEN = ['KEYS', 'SERVERID'];

async function showSettings() {
    const settings = JSON.parse(await call('GET', '/Settings'));
    const rows = Object.keys(settings).filter(k => !HIDDEN.includes(k)).sort().map(k => [k, '']);
    const t = table(rows, ['option', 'value']);
    rows.forEach((r, i) => {
        const input = el('input');
        input.name = r[0];
        input.value = settings[r[0]];
        t.rows[i + 1].cells[1].appendChild(input);
    });
    document.getElementById('settings').replaceChildren(t);
}

async function saveSettings(extra) {
    const settings = [...document.querySelectorAll('#settings input')].map(i => ({ option: i.name, value: i.value }));
    if (extra) settings.push(extra);
    await call('PUT', '/Settings', { settings: settings });
    showSettings();
    showMessages();
}

ready.then(() => {
    document.getElementById('saveSettings').onclick = () => saveSettings();
    document.getElementById('add').onclick = () => saveSettings({
        option: document.getElementById('newOption').value, value: document.getElementById('newValue').value });
    showSettings();
});
